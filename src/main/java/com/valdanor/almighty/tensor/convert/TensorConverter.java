/*
 * Generic over request and result types, it declares no methods, so implementers share no
 * behavior.
 */
package com.valdanor.almighty.tensor.convert;

public interface TensorConverter<Req, Resp> {

}
