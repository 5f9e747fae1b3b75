package pro.welronia.apps;

/** Classe R mínima. */
public final class R {
  private R() {}
}
