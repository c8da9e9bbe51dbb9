package com.valdanor.pdd_av_fundation.pddplayer.protocol;

/**
 * Base of the SEI messages the player parses out of a stream's JSON payload.
 */
public class SeiBaseMessage {
}
