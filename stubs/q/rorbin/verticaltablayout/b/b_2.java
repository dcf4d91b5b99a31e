/*
 * Stand-in for the vertical tab strip library's tab adapter (decompiled name kept): what each tab shows.
 */
package q.rorbin.verticaltablayout.b;

import q.rorbin.verticaltablayout.widget.a_2;

public interface b_2 {

    int getCount();

    /** The tab's badge count; -1 for none. */
    int a(int position);

    /** The tab's title. */
    a_2.d b(int position);

    /** The tab's icon, or null. */
    a_2.c c(int position);

    /** The tab's badge, or null. */
    a_2.b_2 d(int position);
}
