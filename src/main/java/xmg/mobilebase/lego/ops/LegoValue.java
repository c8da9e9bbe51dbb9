package xmg.mobilebase.lego.ops;

/**
 * Marks the values of the m2 script VM as values the page's ops can hold.
 */
public interface LegoValue {
}
