/*
 * Holds three private string constants for links, visible only within this file.
 */
package com.galtelix.handsoff

private const val PRIVACY_LINK = "https://handsoff.example/privacy"
private const val PLAY_LINK = "https://play.google.com/apps/testing/com.galtelix.handsoff.wear"
private const val TESTERS_LINK = "https://handsoff.example/testers"
