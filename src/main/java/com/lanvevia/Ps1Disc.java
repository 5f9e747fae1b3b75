package com.lanvevia;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns whatever was sent into raw .bin images: a .cue picks its first track,
 * a .chd becomes a .bin, and anything else is refused with a message key.
 */
final class Ps1Disc {

    private static final String TAG = "Ps1Disc";

    /**
     * Size of one raw CD frame. A raw image's length is a multiple of it, and a data sector's
     * position is its LBA times this size.
     */
    static final int SECTOR = 2352;

    private Ps1Disc() {}

    /** Disc image extensions this inbox accepts. */
    static boolean isDiscFile(String name) {
        // A null name counts as empty, so it is never a disc file. Locale.ROOT keeps lowercasing
        // the same whatever the device language.
        String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        return n.endsWith(".bin") || n.endsWith(".cue") || n.endsWith(".chd")
                || n.endsWith(".iso") || n.endsWith(".img");
    }

    /** Everything that is not a disc file is refused with the same key. */
    static String refuseKey(String name) {
        String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        if (n.endsWith(".pbp") || n.endsWith(".ecm") || n.endsWith(".zip")
                || n.endsWith(".7z") || n.endsWith(".rar")) {
            return "notRom";
        }
        return "notRom";
    }

    /**
     * Where does this disc start? Everything that is not a .cue/.chd is a track of it.
     * Returns the list of raw files in order.
     * Throws Refused with a message key when the disc is not playable here.
     */
    static List<File> rawImages(List<File> files, RomInbox.Progress p) throws RomInbox.Refused {
        List<File> tracks = new ArrayList<>();
        List<File> cues = new ArrayList<>();
        List<File> chds = new ArrayList<>();
        for (File f : files) {
            String n = f.getName().toLowerCase(java.util.Locale.ROOT);
            if (n.endsWith(".cue")) {
                cues.add(f);
            } else if (n.endsWith(".chd")) {
                chds.add(f);
            } else {
                tracks.add(f);
            }
        }
        // first track of each cue, then the loose files that no cue names
        List<File> ordered = new ArrayList<>();
        for (File cue : cues) {
            File first = firstTrack(cue, tracks);
            // A cue whose first FILE matches no received track adds nothing. Two cues naming the
            // same first track add it only once.
            if (first != null && !ordered.contains(first)) ordered.add(first);
        }
        for (File t : tracks) {
            // Tracks named anywhere in a cue, including its later tracks, are left out; only first
            // tracks enter, through their cue.
            if (!ordered.contains(t) && !belongsToSomeCue(t, cues)) ordered.add(t);
        }
        int i = 0;
        for (File chd : chds) {
            // Progress is split evenly across the .chd files. With 3 files, file 1 gets from = 33
            // and share = 33, so pct 50 reports 33 + 16 = 49.
            int from = i * 100 / Math.max(1, chds.size());
            int share = 100 / Math.max(1, chds.size());
            // "Game.CHD" becomes "Game.bin" in the same folder; (?i) strips the extension whatever
            // its case.
            File bin = new File(chd.getParentFile(), chd.getName().replaceAll("(?i)\\.chd$", "") + ".bin");
            Chd.toBin(chd, bin, pct -> {
                if (p != null) p.update(from + pct * share / 100);
            });
            chd.delete(); // the converted .bin replaces the .chd
            ordered.add(bin);
            i++;
        }
        // Checked before checkRaw so that a cue with no track gets its own key.
        if (ordered.isEmpty()) {
            // a .cue arrived without any of its tracks
            throw new RomInbox.Refused(cues.isEmpty() ? "notRom" : "cueAlone");
        }
        // Every ordered file, converted .chd output included, must pass checkRaw. The first
        // failure refuses the whole batch.
        for (File f : ordered) {
            String bad = checkRaw(f);
            if (bad != null) throw new RomInbox.Refused(bad);
        }
        return ordered;
    }

    /** null if the file looks like a raw PS1 disc; otherwise the message key to show. */
    static String checkRaw(File f) {
        long len = f.length();
        if (len < 37696L) return "notRom";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[12];
            raf.readFully(head);
            // The 12-byte CD sync pattern is 00, ten FF bytes, then 00.
            boolean sync = head[0] == 0 && head[11] == 0;
            for (int i = 1; i <= 10 && sync; i++) sync = (head[i] & 0xFF) == 0xFF;
            // Both the sync pattern and a length that is a multiple of 2352 are needed for the raw
            // path. Otherwise the cooked 2048-byte layout is tried.
            if (sync && len % SECTOR == 0) {
                // 2352-byte frames: primary volume descriptor in the data of LBA 16
                byte[] pvd = new byte[6];
                // The 24 skips 12 bytes of sync, 4 of header and 8 of subheader. For LBA 16 that
                // is 16 * 2352 + 24 = 37656.
                raf.seek(16L * SECTOR + 24);
                raf.readFully(pvd);
                if (pvd[0] == 0x01) {
                    return new String(pvd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")
                            ? null : "notRom";
                }
                return "notRom";
            }
            // cooked 2048-byte frames: plain iso (the emulator plays raw only)
            byte[] pvd = new byte[6];
            // Cooked images hold user data only, so LBA 16 starts at 16 * 2048 = 32768.
            raf.seek(16L * 2048);
            raf.readFully(pvd);
            if (pvd[0] == 0x01 && new String(pvd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) {
                return "isoNotRaw";
            }
            return "notRom";
        } catch (IOException e) {
            // A read past the end of the file also ends here, as notRom.
            return "notRom";
        }
    }

    /** SYSTEM.CNF BOOT=cdrom:\SLUS_003.64;1 → "SLUS_003.64", else null. */
    static String bootExe(File bin) {
        try (RandomAccessFile raf = new RandomAccessFile(bin, "r")) {
            byte[] pvd = readData(raf, 16);
            // The root directory record sits at byte 156 of the PVD. Its extent LBA is at +2 and
            // its data length at +10, both little-endian.
            int root = le32(pvd, 156 + 2);
            // Root length is rounded up to whole sectors and kept between 1 and 16, e.g. 4096
            // bytes → 2, 0 → 1, 40960 → 16.
            int rootLen = Math.max(1, Math.min(16, (le32(pvd, 156 + 10) + 2047) / 2048));
            for (int s = 0; s < rootLen; s++) {
                byte[] sec = readData(raf, root + s);
                for (int off = 0; off < 2048; ) {
                    int rl = sec[off] & 0xFF;
                    // A zero record length ends this sector's records, and the next sector is
                    // read.
                    if (rl == 0) break;
                    int nl = sec[off + 32] & 0xFF;
                    // The length is capped so the name never reads past the 2048-byte sector: off
                    // + 33 + length ≤ 2048.
                    String name = new String(sec, off + 33, Math.min(nl, 2015 - off),
                            StandardCharsets.US_ASCII).toUpperCase(java.util.Locale.ROOT);
                    // startsWith also matches names carrying a version suffix such as ";1".
                    if (name.startsWith("SYSTEM.CNF")) {
                        // Only the first 2048 bytes of SYSTEM.CNF are read, so the BOOT line must
                        // fall within them.
                        byte[] cnf = readData(raf, le32(sec, off + 2));
                        java.util.regex.Matcher m = java.util.regex.Pattern
                                .compile("BOOT\\s*=\\s*cdrom:\\\\?([A-Za-z0-9_.]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
                                .matcher(new String(cnf, StandardCharsets.US_ASCII));
                        // "BOOT = cdrom:\SLUS_003.64;1" yields SLUS_003.64, since ';' is outside
                        // the character class. The backslash is optional.
                        return m.find() ? m.group(1).toUpperCase(java.util.Locale.ROOT) : null;
                    }
                    off += rl;
                }
            }
        } catch (Exception e) {
            // Any failure, a bad offset included, is logged and the result is null.
            Log.w(TAG, "bootExe", e);
        }
        return null;
    }

    /** The 2048 user-data bytes of a Mode 2 Form 1 sector, read from its raw 2352-byte frame. */
    private static byte[] readData(RandomAccessFile raf, int lba) throws IOException {
        byte[] b = new byte[2048];
        // The LBA is widened to long before multiplying so large offsets do not overflow int.
        raf.seek((long) lba * SECTOR + 24);
        raf.readFully(b);
        return b;
    }

    private static int le32(byte[] b, int i) {
        // Little-endian. A top byte of 0x80 or more makes the result negative.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    private static List<String> cueFiles(File cue) {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream(cue), StandardCharsets.UTF_8))) {
            String line;
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                    "^\\s*FILE\\s+\"?(.+?)\"?\\s+(BINARY|MOTOROLA|WAVE|MP3)\\s*$",
                    java.util.regex.Pattern.CASE_INSENSITIVE);
            while ((line = r.readLine()) != null) {
                java.util.regex.Matcher m = p.matcher(line);
                // Directories written with either slash are dropped, e.g. "disc\Track 1.bin" →
                // "Track 1.bin". The lazy group keeps a closing quote out of the name.
                if (m.find()) out.add(new File(m.group(1).replace('\\', '/')).getName());
            }
        } catch (IOException ignored) {}
        // An unreadable cue yields the names read so far, possibly none.
        return out;
    }

    private static File byName(String name, List<File> files) {
        // Names pass through RomInbox.safe and are compared case-insensitively, as in
        // belongsToSomeCue.
        String key = RomInbox.safe(name).toLowerCase(java.util.Locale.ROOT);
        for (File f : files) if (f.getName().toLowerCase(java.util.Locale.ROOT).equals(key)) return f;
        return null;
    }

    private static File firstTrack(File cue, List<File> tracks) {
        List<String> names = cueFiles(cue);
        return names.isEmpty() ? null : byName(names.get(0), tracks);
    }

    private static boolean belongsToSomeCue(File track, List<File> cues) {
        for (File cue : cues) {
            // Each cue is read again for every track checked.
            for (String name : cueFiles(cue)) {
                if (RomInbox.safe(name).equalsIgnoreCase(track.getName())) return true;
            }
        }
        return false;
    }

    /** rename, replacing whatever is at the destination */
    static boolean move(File from, File to) {
        to.getParentFile().mkdirs();
        // The destination is deleted first so the rename can take its place.
        to.delete();
        return from.renameTo(to);
    }
}
