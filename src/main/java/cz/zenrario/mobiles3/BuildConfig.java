package cz.zenrario.mobiles3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
