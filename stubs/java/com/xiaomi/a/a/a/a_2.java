// Stand-in for the Xiaomi push SDK's logger interface (shrunk name a_2): the SDK is not
// available here.
package com.xiaomi.a.a.a;

public interface a_2 {

    void a(String content);

    void b(String content, Throwable t);
}
