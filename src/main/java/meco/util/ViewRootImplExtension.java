package meco.util;

/**
 * 由 View 实现，直接提供其 ViewRootImpl 对象；{@link ViewRootImplHelper#getViewRootImpl} 优先使用该返回值，
 * 为 null 时再通过反射获取
 */
public interface ViewRootImplExtension {
    /**
     * Returns null when the view cannot supply its ViewRootImpl.
     */
    Object getViewRootImplExtension();
}
