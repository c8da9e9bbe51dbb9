/*
 * Lets the per-frame request treat the animated decoder itself as its model. The fetcher's a()
 * returns that same decoder unchanged, the thumbnail variant returns null, and c() and e() do
 * nothing.
 */
package com.bumptech.glide.load.resource.webp;

class WebpFrameModelLoader implements com.bumptech.glide.load.b.i<com.bumptech.glide.i.a_2, com.bumptech.glide.i.a_2> {

  @Override
  public com.bumptech.glide.load.a.c<com.bumptech.glide.i.a_2> b(
      com.bumptech.glide.i.a_2 model, int width, int height) {
    return new WebpFrameFetcher(model);
  }

  private static class WebpFrameFetcher implements com.bumptech.glide.load.a.c<com.bumptech.glide.i.a_2> {

    private final com.bumptech.glide.i.a_2 model;

    public WebpFrameFetcher(com.bumptech.glide.i.a_2 model) {
      this.model = model;
    }

    @Override
    public com.bumptech.glide.i.a_2 a(com.bumptech.glide.k priority,
            com.bumptech.glide.load.b.b_2 options) {
      return model;
    }

    @Override
    public com.bumptech.glide.i.a_2 b(com.bumptech.glide.k priority, com.bumptech.glide.load.b.b_2 options,
            String thumbnailKey) {
      return null;
    }

    @Override
    public void c() {
    }

    @Override
    public String d() {
      // The id follows model.l(), the value the frame loader records as a frame's index, so
      // different frame indexes give different ids.
      return String.valueOf(model.l());
    }

    @Override
    public void e() {
    }

  }
}
