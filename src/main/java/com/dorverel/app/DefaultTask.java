/*
 * Subclass of LibraryBridge that passes a fixed string to its constructor.
 */
package com.dorverel.app;

final class DefaultTask
  extends LibraryBridge
{
  public DefaultTask()
  {
    super("fuck");
  }
}
