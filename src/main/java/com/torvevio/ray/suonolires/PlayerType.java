/*
 * A single-value enum, so every switch over the player type sees STREAM.
 */
package com.torvevio.ray.suonolires;

/**
 * How the screens play tracks. Tracks are streamed from their source.
 */
enum PlayerType
{
	STREAM
}
