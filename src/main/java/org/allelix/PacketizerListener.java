/*
 * Callback interface with one no-argument start hook and two hooks that receive byte arrays.
 */
package org.allelix;

public interface PacketizerListener
{
    void onPacketStart();
    void onPacket(byte []data);
    void onPacketOverflow(byte []data);
}
