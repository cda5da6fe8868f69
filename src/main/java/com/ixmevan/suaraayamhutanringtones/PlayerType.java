/*
 * Player kinds; STREAM is the only constant declared here.
 */
package com.ixmevan.suaraayamhutanringtones;

public enum PlayerType
{
	STREAM
}
