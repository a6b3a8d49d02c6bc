package jsr82.obex;

/**
 * Context an OBEX server session is accepted with.
 */
public interface SessionContext {
}
