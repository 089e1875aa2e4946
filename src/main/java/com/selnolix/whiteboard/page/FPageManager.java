/*
 * Keeps an ordered list of whiteboard pages with one selected position. It creates pages whose ids
 * are built from the manager id and a running counter, moves the selection, deletes and reorders
 * pages, and notifies registered listeners after pages are created, selected or deleted.
 * selectedPageIndex is a position in pageList, while the number returned by FPage.getIndex is the
 * page id; the two differ once pages are inserted or moved. When neededReloadPage is true, each
 * selection change unloads the old page before reloading the new one.
 */
package com.selnolix.whiteboard.page;

import java.util.ArrayList;
import java.util.List;

public class FPageManager {

    private boolean neededReloadPage = false;//切换页面时是否需要卸载旧页并重新加载新页
    private String id = "";
    /**
     * Next id number handed out by newPage. newPageById raises it past any id it is given:
     * newPageById(5) sets it to 6, so the following newPage creates id 6 and never repeats 5.
     */
    private int pageCreatedCount = 0;
    private List<FPage> pageList = new ArrayList<FPage>();
    /**
     * Position in pageList, or -1 when nothing is selected. Inserting a page after the selection
     * leaves this value valid without adjustment.
     */
    private int selectedPageIndex = -1;
    private List<FPageStateListener> pageStateListeners = new ArrayList<FPageStateListener>();

    public FPageManager(String id) {
        this.id = id;
    }
    public FPageManager(String id, boolean neededReload) {
        this.id = id;
        this.neededReloadPage = neededReload;
    }

    /**
     * Releases every page and empties the list without notifying listeners. pageCreatedCount is
     * not reset, so ids created later continue the old sequence.
     */
    public void clear() {
        for (int i = 0; i < pageList.size(); i++)
            pageList.get(i).release();
        selectedPageIndex = -1;
        pageList.clear();
    }

    public List<FPage> getPageList() {
        return pageList;
    }

    /**
     * Matches on the id number from getIndex, not on the list position, and returns the first
     * match or null.
     */
    public FPage getPageById(int pageId) {
        int findIndex = -1;
        for (int i = 0; i < pageList.size(); i++)
            if (pageList.get(i).getIndex() == pageId) {
                findIndex = i;
                break;
            }
        if (findIndex >= 0) {
            return pageList.get(findIndex);
        } else{
            return null;
        }
    }

    public int getSelectedPageIndex() {
        return selectedPageIndex;
    }

    public FPage getSelectedPage() {
        if (selectedPageIndex < 0)
            return null;
        else
            return pageList.get(selectedPageIndex);
    }

    /**
     * Builds the page id from the manager id and the counter, so manager id "wb" with a counter of
     * 4 gives "wb_4" with index 4, and the counter becomes 5. The page goes directly after the
     * selected page, but the selection itself does not move. With page 2 selected, the new page
     * lands at position 3 and 3 is returned.
     */
    public int newPage(boolean showAni) {
        int selectedPageNewIndex = 0;
        FPage page = new FPage(id + "_" + pageCreatedCount);
        page.setIndex(pageCreatedCount);
        pageCreatedCount++;
        if (selectedPageIndex >= 0) {
            //add new page behind the current page
            selectedPageNewIndex = selectedPageIndex + 1;
            pageList.add(selectedPageNewIndex, page);
        } else {
            pageList.add(page);
        }
        for (int i = 0; i < pageStateListeners.size(); i++) {
            pageStateListeners.get(i).onNewPage(page, showAni);
        }
        return selectedPageNewIndex;
    }
    /**
     * Uses the caller's id number instead of the counter, but still bumps the counter so that
     * later newPage calls stay above it.
     */
    public FPage newPageById(int pageIndex, boolean showAni) {
        if(pageCreatedCount <= pageIndex)
            pageCreatedCount = pageIndex + 1;
        FPage page = new FPage(id + "_" + pageIndex);
        page.setIndex(pageIndex);
        if (selectedPageIndex >= 0) {
            //add new page behind the current page
            int newPageIndex = selectedPageIndex + 1;
            pageList.add(newPageIndex, page);
        } else {
            pageList.add(page);
        }
        for (int i = 0; i < pageStateListeners.size(); i++)
            pageStateListeners.get(i).onNewPage(page, true);
        return page;
    }

    /**
     * Out-of-range positions are ignored. Re-selecting the current page skips unload and reload
     * but still notifies listeners.
     */
    public void selectPage(int index, boolean showAni){
        if(index < 0 || index >= pageList.size())
            return;
        if(selectedPageIndex != index) {
            if(neededReloadPage && selectedPageIndex >= 0 && selectedPageIndex < pageList.size())
                pageList.get(selectedPageIndex).unload();

            selectedPageIndex = index;

            if(neededReloadPage && selectedPageIndex >= 0 && selectedPageIndex < pageList.size())
                pageList.get(selectedPageIndex).reload();
        }
        for(int i = 0; i < pageStateListeners.size(); i++)
            pageStateListeners.get(i).onPageSelected(pageList.get(selectedPageIndex),showAni);
    }

    /**
     * Unlike selectPage, this unloads and reloads even when the matched page is already selected.
     * If no page has the id, nothing happens.
     */
    public void selectPageById(int pageId, boolean showAni) {
        for (int i = 0; i < pageList.size(); i++) {
            if (pageList.get(i).getIndex() == pageId) {
                if (neededReloadPage && selectedPageIndex >= 0 && selectedPageIndex < pageList.size())
                    pageList.get(selectedPageIndex).unload();

                selectedPageIndex = i;

                if (neededReloadPage && selectedPageIndex >= 0 && selectedPageIndex < pageList.size())
                    pageList.get(selectedPageIndex).reload();
                for (int j = 0; j < pageStateListeners.size(); j++)
                    pageStateListeners.get(j).onPageSelected(pageList.get(selectedPageIndex), showAni);
                return;
            }
        }
    }

    /**
     * At position 0 nothing happens. With no selection, it passes -2, which selectPage rejects.
     */
    public void selectPrevPage(boolean showAni) {
        if (selectedPageIndex == 0)
            return;
        selectPage(selectedPageIndex - 1, showAni);
    }
    /**
     * With no selection and a non-empty list, -1 + 1 selects position 0.
     */
    public void selectNextPage(boolean showAni) {
        if (selectedPageIndex >= pageList.size() - 1)
            return;
        selectPage(selectedPageIndex + 1, showAni);
    }

    public void deleteSelectPage(boolean showAni) {
        FPage page = getSelectedPage();
        deletePage(page, showAni);
    }
    /**
     * Removes and releases the page, then repairs the selection. Deleting an earlier page shifts
     * the selected position down by one. Deleting the selected page selects the page that took its
     * slot, or the new last page.
     */
    public void deletePage(FPage page, boolean showAni) {
        if(pageList.size() <= 0)
            return;
        int deletePageIndex = pageList.indexOf(page);
        if(deletePageIndex < 0)
            return;
        pageList.remove(page);
        page.release();
        if(deletePageIndex < selectedPageIndex){
            selectedPageIndex--;
        } else if(deletePageIndex == selectedPageIndex){
            if(deletePageIndex < pageList.size()-1){
                selectedPageIndex = -1;
                selectPage(deletePageIndex, showAni);
            } else {
                selectedPageIndex = -1;
                selectPage(pageList.size()-1, showAni);
            }
        }
        // Listeners receive onPageSelected for the replacement page before onPageDelete for the
        // removed one.
        for(int i = 0; i < pageStateListeners.size(); i++)
            pageStateListeners.get(i).onPageDelete(page, showAni);
    }

    /**
     * Also true when nothing is selected and the list is non-empty.
     */
    public boolean isCanSelectNextPage(){
        return (selectedPageIndex < pageList.size() - 1);
    }
    public boolean isCanSelectPrevPage(){
        return selectedPageIndex > 0;
    }

    /**
     * A listener already registered is not added twice, so it is never notified twice per event.
     */
    public void addPageStateListener(FPageStateListener listener){
        if(pageStateListeners.contains(listener))
            return;
        pageStateListeners.add(listener);
    }
    public void removePageStateListener(FPageStateListener listener){
        pageStateListeners.remove(listener);
    }

    /**
     * index refers to the list after the page is removed. The selected page is found again by
     * identity, so the selection follows that page to its new position. No listener is notified.
     */
    public void pushPage2Index(FPage page,int index) {
        FPage selected = getSelectedPage();
        pageList.remove(page);
        pageList.add(index, page);
        if (selected != null)
            selectedPageIndex = pageList.indexOf(selected);
    }


    public interface FPageStateListener{
        public void onNewPage(FPage page, boolean showAni);
        public void onPageSelected(FPage page, boolean showAni);
        public void onPageDelete(FPage page, boolean showAni);
    }

    /**
     * Returns the id number of the neighbouring page, not its position, or -1 when there is none.
     */
    public int getPrevPageId(){
        if(selectedPageIndex <= 0)
            return  -1;
        return pageList.get(selectedPageIndex - 1).getIndex();
    }

    public int getNextPageId(){
        if(selectedPageIndex >= pageList.size() - 1)
           return  -1;
        return pageList.get(selectedPageIndex + 1).getIndex();
    }

}
