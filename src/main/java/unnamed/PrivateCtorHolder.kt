/*
 * Declares a class whose only constructor is private, so no code outside the class can construct
 * it.
 */
package unnamed

class PrivateCtorHolder {
    private constructor() {}
}
