/*
 * Holds the production and sandbox base URLs that FalconApi chooses between.
 */
package mg.falcon.and.transport

const val BaseUrl = "https://events.publisher.example"
const val TestBaseUrl = "https://events.publisher.example"
