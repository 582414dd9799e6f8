package com.dorderex.sdk.android.code;

import com.dorderex.sdk.android.code.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * sdk内部打开所有的界面都要记录到这里，方面之后都不用的sdk界面可以全部finish掉
 *
 */
class PageStack {
    private static PageStack instance;
    private List<SdkActivity> pages = new ArrayList<>();
    private HashMap<String, Class<? extends SdkActivity>> pageClasses = new HashMap<>();

    private PageStack() {
    }

    public static synchronized PageStack getInstance() {
        if (instance == null) {
            instance = new PageStack();
        }
        return instance;
    }

    /**
     * pageClasses is keyed by page name, so a second page with the same name replaces the class
     * entry. The pages list keeps every instance that was added.
     */
    public void addPage(SdkActivity page) {
        pages.add(page);
        pageClasses.put(page.getPageName(), page.getClass());
    }

    public void registerPageClass(Class<? extends SdkActivity> cls) {
        pageClasses.put(cls.getSimpleName(), cls);
    }

    /**
     * Drops the name entry and the instance, so finishAll no longer reaches a page that closed.
     */
    public void removePage(SdkActivity page) {
        Logger.info("before remove page size==" + pageClasses.size());
        pageClasses.remove(page.getPageName());
        pages.remove(page);
        Logger.info("after remove page size==" + pageClasses.size());
    }

    /**
     * Null entries are skipped. Each page's finish removes it, so a copy of the list is walked.
     */
    public void finishAll() {
        for (SdkActivity page : new ArrayList<>(pages)) {
            if (page != null) {
                page.finish();
            }
        }
    }

    /**
     * Counts distinct page names, not instances. Two open pages with one name count as one.
     */
    public int getPageCount() {
        return pageClasses.size();
    }
}
