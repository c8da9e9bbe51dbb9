// Stand-in for the vivo push SDK's pass-through message: the SDK is not available here.
package com.vivo.push.model;

public class UnvarnishedMessage {
}
