/*
 * Declares a class that nothing outside it can instantiate.
 */
package unnamed

class PrivateHolder private constructor()
