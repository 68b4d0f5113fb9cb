/*
 * Maps each deployment environment to a fixed integer code.
 */
package mg.falcon.and

enum class Environment(val value: Int) {
    PRODUCTION(0),
    SANDBOX(1)
}
