package net.solvolin.sweet_baked_pie.RotateScreen;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
