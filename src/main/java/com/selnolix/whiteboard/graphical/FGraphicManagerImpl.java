/*
 * In-memory registry of whiteboard shapes, kept in two lists: a main list meant to be ordered by
 * each shape's index, and a separate list of special shapes. The getters return the live lists
 * themselves, so callers see later changes and can modify the registry directly. Lookup and
 * removal by id scan the main list in order and act on the first match.
 */
package com.selnolix.whiteboard.graphical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FGraphicManagerImpl implements IFGraphicManager {
    private List<FGraphic> specialGraphics = new ArrayList<FGraphic>();
    private List<FGraphic> graphicList = new ArrayList<FGraphic>();

    public FGraphicManagerImpl(){

    }

    @Override
    public List<FGraphic> getGraphics() {
        return graphicList;
    }


    @Override
    public List<FGraphic> getSpecialGraphics() {
        return specialGraphics;
    }

    @Override
    public void addGraphic(FGraphic graphic){
        graphicList.add(graphic);
    }

    @Override
    public void addGraphics(FGraphic[] graphics) {
        graphicList.addAll(Arrays.asList(graphics));
    }

    @Override
    public void addSpecialGraphic(FGraphic graphic){
        specialGraphics.add(graphic);
    }

    @Override
    public void removeSpecialGraphic(FGraphic graphic){
        specialGraphics.remove(graphic);
    }

    @Override
    public void removeGraphic(FGraphic graphic) {
        graphicList.remove(graphic);
    }

    @Override
    public FGraphic getGraphic(String id) {
        for (int i=0; i<graphicList.size(); i++){
            FGraphic fGraphic = graphicList.get(i);
            // Stops at the first match, so a later shape with a duplicate id is never returned.
            // Returns null when no shape matches.
            if(fGraphic.getId().equals(id)){
                return fGraphic;
            }
        }
        return null;
    }

    @Override
    public FGraphic removeGraphic(String id) {
        for (int i=0; i<graphicList.size(); i++){
            FGraphic fGraphic = graphicList.get(i);
            if (fGraphic.getId().equals(id)){
                // Removes by position rather than by object, so only the matching entry goes even
                // if equal shapes exist.
                return graphicList.remove(i);
            }
        }
        return null;
    }

    @Override
    public void push2Index(FGraphic graphic, int index) {
        int position = 0;
        if (graphic == null){
            return;
        }

        // Removing first lets an existing shape be moved without appearing twice. It is then
        // placed before the first shape with a greater index, so shapes with equal indices keep
        // insertion order. For example, indices [1,3,5] with index 3 insert at position 2.
        graphicList.remove(graphic);

        for(;position < graphicList.size(); position++){
            FGraphic fgraphic = graphicList.get(position);
            int itmIndex = fgraphic.getIndex();
            if(index < itmIndex){
                break;
            }
        }
        graphic.setIndex(index);
        graphicList.add(position, graphic);
    }

    @Override
    public void clean() {
        // Only the main list is emptied; special shapes remain.
        graphicList.clear();
    }
}
