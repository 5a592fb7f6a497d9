/*
 * Widget receiver whose behavior comes entirely from WidgetBaseReceiver.
 */
package com.obdalio.natgeo.widget;

public class WidgetV2Receiver extends WidgetBaseReceiver
{}
