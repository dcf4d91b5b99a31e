/*
 * Stand-in for the vertical tab strip library's tab description (decompiled names kept): a tab's title,
 * icon and badge, each made by its builder (a_3).
 */
package q.rorbin.verticaltablayout.widget;

import android.view.Gravity;

public interface a_2 {

    /** A tab's badge; the app sets none. */
    class b_2 {
    }

    /** A tab's icon: its picture when selected and when not, on which side of the title, how far from it. */
    class c {
        final int selectedRes;
        final int normalRes;
        final int gravity;
        final int margin;

        c(int selectedRes, int normalRes, int gravity, int margin) {
            this.selectedRes = selectedRes;
            this.normalRes = normalRes;
            this.gravity = gravity;
            this.margin = margin;
        }

        public static class a_3 {
            private int selectedRes;
            private int normalRes;
            private int gravity = Gravity.START;
            private int margin;

            public a_3 a(int selectedRes, int normalRes) {
                this.selectedRes = selectedRes;
                this.normalRes = normalRes;
                return this;
            }

            public a_3 a(int gravity) {
                this.gravity = gravity;
                return this;
            }

            public a_3 b(int margin) {
                this.margin = margin;
                return this;
            }

            public c a() {
                return new c(selectedRes, normalRes, gravity, margin);
            }
        }
    }

    /** A tab's title: its text, its colour when selected and when not, its size (sp). */
    class d {
        final String content;
        final int selectedColor;
        final int normalColor;
        final int size;

        d(String content, int selectedColor, int normalColor, int size) {
            this.content = content;
            this.selectedColor = selectedColor;
            this.normalColor = normalColor;
            this.size = size;
        }

        public static class a_3 {
            private String content = "";
            private int selectedColor = 0xff000000;
            private int normalColor = 0xff808080;
            private int size = 14;

            public a_3 a(String content) {
                this.content = content;
                return this;
            }

            public a_3 a(int selectedColor, int normalColor) {
                this.selectedColor = selectedColor;
                this.normalColor = normalColor;
                return this;
            }

            public a_3 a(int size) {
                this.size = size;
                return this;
            }

            public d a() {
                return new d(content, selectedColor, normalColor, size);
            }
        }
    }
}
