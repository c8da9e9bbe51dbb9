/*
 * Package-private unicast action handler that receives the whole UnicastMessage, including its
 * sub-type as well as the body.
 */
package com.valdanor.basiccomponent.titan.push;

interface ITitanUnicastActionNewHandler {
    boolean handleAction(UnicastMessage msg);
}
