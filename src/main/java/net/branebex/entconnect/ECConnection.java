package net.branebex.entconnect;

/**
 * The connection that AntiHack is given and keeps; nothing calls a member of it yet.
 */
public class ECConnection {
}
