/*
 * Four tunnel lifecycle states, including the transitional connecting and disconnecting phases.
 */
package win.nextbit.anynetgo.shared.model

enum class TunnelStatus { Off, Connecting, On, Disconnecting }
