package com.valdanor.almighty.base2;

/**
 * Almighty基类
 */
public abstract class AlmightyBase {

}
