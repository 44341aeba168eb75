/*
 * Hosts the Capacitor web app with only the default bridge setup.
 */
package com.lorvolia.sleepysticktimer;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
