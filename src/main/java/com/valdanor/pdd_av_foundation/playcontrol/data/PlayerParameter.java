/*
 * Subclasses Parameter without adding members, so it behaves exactly as Parameter does.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;

public class PlayerParameter extends Parameter {
}
