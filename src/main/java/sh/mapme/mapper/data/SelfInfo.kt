/*
 * Node name and hex public key from the radio's self-info reply.
 */
package sh.mapme.mapper.data

data class SelfInfo(val nodeName: String, val publicKey: String)
