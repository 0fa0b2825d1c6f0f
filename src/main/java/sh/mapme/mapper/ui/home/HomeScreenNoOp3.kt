/*
 * Holds a third private empty lambda with no arguments or effect.
 */
package sh.mapme.mapper.ui.home

private val HomeScreenNoOp3 = { }
