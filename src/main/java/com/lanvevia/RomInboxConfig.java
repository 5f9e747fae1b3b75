package com.lanvevia;

import java.io.File;
import java.util.List;
import java.util.Locale;

/* Everything the inbox assumes about LanveVia. */
final class RomInboxConfig {
    private RomInboxConfig() {}

    static final String GAME = "Crash Team Racing";
    static final int ACCENT = 0xFFFF8A1F;

    /**
     * 900 MiB = 943,718,400 bytes, applied to each file's declared size.
     */
    static final long MAX_UPLOAD = 900L * 1024 * 1024;           // .cue + .bin
    static final String ACCEPT = ".bin,.cue,.chd,.iso,.img,application/octet-stream";

    // true: a .cue arrives together with the .bin it points to
    static final boolean MULTI = true;

    /** Upload hint in the given language. */
    static String hint(String lang) {
        return "pt".equals(lang)
                ? "Envie a imagem do seu disco de Crash Team Racing (USA): o .bin junto com o .cue, ou um .chd. Uma imagem inteira leva alguns minutos."
                : "Send your Crash Team Racing (USA) disc image: the .bin together with the .cue, or a .chd. A full image takes a few minutes.";
    }

    // disc files with a declared size up to MAX_UPLOAD
    static boolean wants(String clean, long declaredSize) {
        // A declared size of zero or less is never wanted.
        return Ps1Disc.isDiscFile(clean) && declaredSize > 0 && declaredSize <= MAX_UPLOAD;
    }

    /** Message key for a file this inbox does not take. */
    static String refuseKey(String clean, long declaredSize) {
        return Ps1Disc.refuseKey(clean);
    }

    // work room that is NOT queued bytes: a .chd needs room for its .bin
    static long extraSpace(String clean, long declaredSize) {
        // A .chd reserves 2.5 times its size, e.g. 400 MB → 1000 MB. The multiply comes first so
        // integer division does not drop the half.
        return clean != null && clean.toLowerCase(Locale.ROOT).endsWith(".chd") ? declaredSize * 5 / 2 : 0;
    }

    /** Install from the whole batch: a disc usually arrives as .cue + .bin, which only exist together at this point. */
    static File install(List<File> files, File roms,
                        RomInbox.Progress p) throws RomInbox.Refused {
        // Only the first raw image is installed. rawImages throws rather than returning an empty
        // list.
        File bin = Ps1Disc.rawImages(files, p).get(0);
        String expect = Ps1Disc.bootExe(bin); // a disc that boots another game's exe is refused here
        // A null boot name (no readable SYSTEM.CNF) is let through; only a readable, different one
        // is refused.
        if (expect != null && !BOOT_USA.equals(expect)) {
            throw new RomInbox.Refused("wrongGame");
        }
        // Always installed under this one name, replacing any earlier install.
        File dst = new File(roms, "ctr-u.bin");
        if (!Ps1Disc.move(bin, dst)) throw new RomInbox.Refused("cut");
        return dst;
    }

    private static final String BOOT_USA = "SCUS_944.26";
}
