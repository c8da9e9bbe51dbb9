/*
 * Concrete Parameter subclass that adds no behavior; both constructors only forward to the
 * matching superclass constructor.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

import com.media.tronplayer.property.ICoreParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;

public class ParameterImpl extends Parameter {

    public ParameterImpl() {
        super();
    }

    public ParameterImpl(ICoreParameter coreParameter) {
        super(coreParameter);
    }
}
