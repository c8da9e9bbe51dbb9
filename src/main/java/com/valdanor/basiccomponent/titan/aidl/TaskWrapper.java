package com.valdanor.basiccomponent.titan.aidl;

/**
 * A titan task as the service and the app-side proxy keep it in their task-id maps.
 */
public class TaskWrapper {
}
