package garnolix.tbs.proxy;

import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

/**
 * Exposes an X5 back/forward list through the android.webkit type, so callers can stay on the
 * platform API.
 */
public class ProxyWebBackForwardList extends WebBackForwardList {
  private final com.tencent.smtt.sdk.WebBackForwardList list;

  public ProxyWebBackForwardList(com.tencent.smtt.sdk.WebBackForwardList list) {
    this.list = list;
  }

  @Override
  public WebHistoryItem getCurrentItem() {
    // The item is fetched once per call, and the wrapper reads from that item on every getter. If
    // X5 returns null, null is returned in place of a wrapper.
    com.tencent.smtt.sdk.WebHistoryItem item = list.getCurrentItem();
    if (item == null) {
      return null;
    }
    return new WebHistoryItem() {
      // Hidden and abstract in the framework (android-all); deprecated, and -1 in the platform's
      // own implementation too.
      @Override
      public int getId() {
        return -1;
      }

      @Override
      public String getUrl() {
        return item.getUrl();
      }

      @Override
      public String getOriginalUrl() {
        return item.getOriginalUrl();
      }

      @Override
      public String getTitle() {
        return item.getTitle();
      }

      @Override
      public Bitmap getFavicon() {
        return item.getFavicon();
      }

      @Override
      protected WebHistoryItem clone() {
        // Cloning is unsupported and always throws.
        throw new UnsupportedOperationException("X5 do not support WebHistoryItem.clone");
      }
    };
  }

  @Override
  public int getCurrentIndex() {
    return list.getCurrentIndex();
  }

  @Override
  public WebHistoryItem getItemAtIndex(int index) {
    // Same wrapping as getCurrentItem, with the same null behaviour for an index X5 has no item
    // for.
    com.tencent.smtt.sdk.WebHistoryItem item = list.getItemAtIndex(index);
    if (item == null) {
      return null;
    }
    return new WebHistoryItem() {
      // Hidden and abstract in the framework (android-all); deprecated, and -1 in the platform's
      // own implementation too.
      @Override
      public int getId() {
        return -1;
      }

      @Override
      public String getUrl() {
        return item.getUrl();
      }

      @Override
      public String getOriginalUrl() {
        return item.getOriginalUrl();
      }

      @Override
      public String getTitle() {
        return item.getTitle();
      }

      @Override
      public Bitmap getFavicon() {
        return item.getFavicon();
      }

      @Override
      protected WebHistoryItem clone() {
        throw new UnsupportedOperationException("X5 do not support WebHistoryItem.clone");
      }
    };
  }

  @Override
  public int getSize() {
    return list.getSize();
  }

  @Override
  protected WebBackForwardList clone() {
    throw new UnsupportedOperationException("X5 do not support WebBackForwardList.clone");
  }
}
