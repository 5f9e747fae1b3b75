package com.lanvevia;

import java.io.File;

/**
 * Converts a CHD image to raw BIN through the native chdconv library. When the library is
 * missing, conversion is refused with chdUnsupported.
 */
final class Chd {
  private static final boolean LOADED;

  static {
    boolean loaded;
    // Any Throwable, such as UnsatisfiedLinkError, only leaves LOADED false, so class
    // initialization never fails and available() reports the result.
    try {
      System.loadLibrary("chdconv");
      loaded = true;
    } catch (Throwable t) {
      loaded = false;
    }
    LOADED = loaded;
  }

  private Chd() {}

  static boolean available() {
    return LOADED;
  }

  static void toBin(File chd, File bin, RomInbox.Progress progress) throws RomInbox.Refused {
    if (!LOADED) throw new RomInbox.Refused("chdUnsupported");
    if (convert(chd.getAbsolutePath(), bin.getAbsolutePath(), progress) != 0) {
      // A nonzero native result deletes the partial output before refusing.
      bin.delete();
      throw new RomInbox.Refused("chdFail");
    }
  }

  private static native int convert(String chdPath, String binPath, Object progress);
}
