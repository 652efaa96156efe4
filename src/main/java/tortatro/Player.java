/*
 * Holds the player id that Request.build puts after every command word.
 */
package tortatro;

/**
 * The logged-in player; its id goes into every request and comes from the login reply.
 */
public final class Player {
	protected int id;
}
