package ua.a5.voice.remover;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
