/*
 * Supplies the ImageBusiness that BusinessProxy forwards its calls to.
 */
package com.valdanor.pinduoduo.glide.business;

public interface BusinessProvider {
    ImageBusiness getImageBusiness();
}
