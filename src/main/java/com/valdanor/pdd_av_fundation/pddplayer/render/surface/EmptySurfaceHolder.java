/*
 * Declares a class with no fields, constructors or methods.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.surface;

public class EmptySurfaceHolder {
}
