/**
 * Conscrypt stays off for every test and the example: once one class installs it, OkHttp picks it
 * for the whole JVM, and it breaks the JDK's TLS server that the room server stand-in runs on.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.example.ccchatlibrary;

import org.robolectric.annotation.ConscryptMode;
