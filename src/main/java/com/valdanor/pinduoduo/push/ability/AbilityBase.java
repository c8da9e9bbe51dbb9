package com.valdanor.pinduoduo.push.ability;

/**
 * Base of the abilities a push message can carry (see {@link Ability}).
 */
public abstract class AbilityBase {
}
