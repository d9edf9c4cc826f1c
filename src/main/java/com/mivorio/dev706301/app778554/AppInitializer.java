/*
 * Gives the app a static init entry point that currently does no work.
 */
package com.mivorio.dev706301.app778554;

/**
 * Start-up hook of the application; no part of the app has anything to set up here yet.
 */
final class AppInitializer {
    static void init() {
    }
}
