/*
 * Empty marker interface; AnimationPlayer keeps a reference of this type.
 */
package com.dorverel.font;

public interface TileListener
{
}
