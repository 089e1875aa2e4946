/*
 * Applies one pan or zoom gesture to a set of graphics as a single action that can be undone and
 * redone. attachCurrentGraphics fills the set from the page's graphics, or setSelectedGraphics
 * supplies it. start clears draw layer 2. Each doing call transforms the graphics by a delta
 * matrix and folds that delta into the total matrix. finish asks path graphics to transformPoints
 * and requests a redraw of layer 1. unDo and remoteUndo apply the inverse of the total matrix, and
 * reDo and remoteRedo apply the total again. invalidate reverts the graphics, drops the action
 * from the manager and resets the total. transformLock keeps doing and invalidate from running at
 * the same time.
 */
package com.selnolix.whiteboard.action;

import android.graphics.Matrix;

import com.selnolix.whiteboard.graphical.FGraphic;
import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.thread.FDrawRequestData;
import com.selnolix.whiteboard.thread.FDrawRequestUpdateData;
import com.selnolix.whiteboard.utils.MatrixUtil;

import java.util.ArrayList;
import java.util.List;

public class FActionTransformAll extends FAction 
{
    private static final String TAG = "FActionTransformAll";
    /*
     * 一次平移、缩放的总矩阵
     * */
    private Matrix matrix = new Matrix();
    /*
     * 最后一次平移、缩放的矩阵
     * */
    private Matrix lastDeltaMatrix = new Matrix();
    /*
     * 选中的图形
     * */
    private List<FGraphic> selectedGraphics = new ArrayList<FGraphic>();
    
    /**
     * Guards the total matrix and the graphics while doing or invalidate changes them.
     */
    private Object transformLock = new Object();
    
    public FActionTransformAll(String actionId,FPage parent)
    {
        super(FActionType.FACTION_TRANSFORMALL, actionId, parent);
    }
    
    /**
     * Appends to the current list without clearing it, so a second call adds every graphic again.
     * Null graphics and graphics that report isInvalidate are skipped.
     */
    public void attachCurrentGraphics()
    {
        List<FGraphic> graphics = page.getGraphicManager().getGraphics();
        if(graphics == null) return;
        for(int i = 0;i < graphics.size();i++)
        {
            FGraphic graphic = graphics.get(i);
            if(graphic == null||graphic.isInvalidate())
                continue;
            graphic.setDrawLayerLevel(1);
            selectedGraphics.add(graphic);
        }
    }

    @Override
    public void start(Object event)
    {
        if(getState() == FActionState.FSTATE_INVALIDATE)
        {
            return ;
        }
        // Layer 2 is cleared before the gesture begins.
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructClearLayerData(FDrawRequestData.DRAWLAYER2);
        page.requestDraw(requestDrawData);
        super.start(event);
    }

    @Override
    public void finish(Object event)
    {
        if(getState() == FActionState.FSTATE_INVALIDATE)
        {
            return ;
        }
        // During doing the graphics only received transform calls. Here each FGraphicPath is also
        // asked to transformPoints; other graphic types are not.
        for(int i=0;i<selectedGraphics.size();i++)
        {
            FGraphic gh = selectedGraphics.get(i);
            if(gh != null && gh instanceof FGraphicPath)
            {
                ((FGraphicPath)gh).transformPoints();
            }
        }
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructReDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);
        page.requestDraw(requestDrawData);
        super.finish(null);
    }

    @Override
    public void doing(Object event)
    {
        if(getState() == FActionState.FSTATE_INVALIDATE)
        {
            return ;
        }
        
        // Events that are not a Matrix are ignored, including null.
        if(!(event instanceof Matrix))
        {
            return ;
        }
        Matrix deltaMatrix = (Matrix)event;
        lastDeltaMatrix.set(deltaMatrix);
        synchronized(transformLock)
        {
            // Checked again under the lock. If invalidate ran between the first check and taking
            // the lock, it has already reverted and cleared the graphics, so this delta must not
            // be applied.
            if(getState() == FActionState.FSTATE_INVALIDATE)
            {
                return ;
            }
            // postConcat applies this delta after the earlier ones. A zoom of 1.5 followed by a
            // zoom of 2 leaves a total scale of 3.
            matrix.postConcat(deltaMatrix);
            for(int i=0;i<selectedGraphics.size();i++)
            {
                FGraphic gh = selectedGraphics.get(i);
                if(gh == null||gh.isInvalidate())
                    continue;
                // Each graphic already carries the earlier deltas, so it receives only the new
                // delta, not the total.
                gh.transform(deltaMatrix);
            }
            
            // Only local actions change the panel scale, so a gesture arriving from a remote peer
            // does not zoom this panel.
            if(!isRemoteAction())
            {
                float[] values = new float[9];
                deltaMatrix.getValues(values); 
                // values[0] is the x scale of the delta. For a matrix with only scale and
                // translation, a zoom of 2 gives values[0] = 2, and the page's scale is multiplied
                // by 2.
                page.concatPanelScale(values[0]);
            }
        }
        
        FDrawRequestUpdateData updateData = FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);
        page.requestDraw(updateData);
        super.doing(null);
    }

    @Override
    public void reDo()
    {
        if(getState() == FActionState.FSTATE_INVALIDATE)
        {
            return ;
        }
        for(int i=0;i<selectedGraphics.size();i++)
        {
            FGraphic graphic = selectedGraphics.get(i);
            if(graphic == null)
                continue;
            // Replays the whole gesture in one step by applying the total matrix.
            graphic.transform(matrix);
            if(graphic instanceof FGraphicPath)
            {
                ((FGraphicPath)graphic).transformPoints();
            }
        }
        
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);
        page.requestDraw(requestDrawData);
        super.reDo();
    }

    @Override
    public void unDo()
    {
        if(getState() == FActionState.FSTATE_INVALIDATE)
        {
            return ;
        }
        // The inverse of the total undoes every delta at once. A total scale of 3 is undone by a
        // scale of 1/3.
        Matrix reverseMatrix = MatrixUtil.getReverseMatrix(matrix);
        for(int i=0;i<selectedGraphics.size();i++)
        {
            FGraphic graphic = selectedGraphics.get(i);
            if(graphic == null)
                continue;
            graphic.transform(reverseMatrix);
            if(graphic instanceof FGraphicPath)
            {
                ((FGraphicPath)graphic).transformPoints();
            }
        }
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);
        page.requestDraw(requestDrawData);
        
        super.unDo();
    }

    @Override
    public void release()
    {
        
    }
    
    @Override
    public void remoteRedo()
    {
        for(int i=0;i<selectedGraphics.size();i++)
        {
            FGraphic graphic = selectedGraphics.get(i);
            if(graphic == null)
                continue;
            graphic.transform(matrix);
            if(graphic instanceof FGraphicPath)
            {
                ((FGraphicPath)graphic).transformPoints();
            }
        }
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);
        page.requestDraw(requestDrawData);
        
        super.remoteRedo();
    }

    @Override
    public void invalidate()
    {
        // An undone action has already reverted its graphics.
        boolean undone = getState() == FActionState.FSTATE_UNDO;
        // The state is set before the lock is taken, so any doing call that takes the lock
        // afterwards sees the invalid state and returns.
        setState(FActionState.FSTATE_INVALIDATE);
        
        synchronized(transformLock)
        {
            Matrix reverseMatrix = MatrixUtil.getReverseMatrix(matrix);
            // When the action is already undone, !undone ends the loop before its first pass, so
            // the graphics are not reverted twice.
            for(int i=0;!undone && i<selectedGraphics.size();i++)
            {
                FGraphic graphic = selectedGraphics.get(i);
                if(graphic == null)
                    continue;
                graphic.transform(reverseMatrix);
                if(graphic instanceof FGraphicPath)
                {
                    ((FGraphicPath)graphic).transformPoints();
                }
                
            }
            
            // The action is removed from the manager's history, and its graphics list is emptied
            // next.
            page.getActionManager().removeAction(this);
            selectedGraphics.clear();
            
            if(!isRemoteAction())
            {
                float[] values = new float[9];
                // The panel scale is multiplied by the inverse x scale. A total zoom of 2 gives
                // 0.5, which returns the panel to its scale before the gesture.
                reverseMatrix.getValues(values); 
                page.concatPanelScale(values[0]);
            }
            
            matrix.reset();
        }
        
        //更新
        FDrawRequestData requestUpdateData = FDrawRequestData.constructDrawData(FDrawRequestData.ACTION_REQUESTDRALLALL);
        page.requestDraw(requestUpdateData);
    }

    @Override
    public void remoteUndo()
    {
        // Uses the same steps as unDo, but for actions coming from a remote peer, and it ends with
        // super.remoteUndo.
        Matrix reverseMatrix = MatrixUtil.getReverseMatrix(matrix);
        for(int i=0;i<selectedGraphics.size();i++)
        {
            FGraphic graphic = selectedGraphics.get(i);
            if(graphic == null)
                continue;
            graphic.transform(reverseMatrix);
            if(graphic instanceof FGraphicPath)
            {
                ((FGraphicPath)graphic).transformPoints();
            }
        }
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);

        page.requestDraw(requestDrawData);
        
        super.remoteUndo();
    }
    
    /**
     * Stores the caller's list itself, so a later attachCurrentGraphics call adds entries to that
     * same list.
     */
    public void setSelectedGraphics(List<FGraphic> selectedGraphics)
    {
        this.selectedGraphics = selectedGraphics;
    }
    
    public List<FGraphic> getSelectedGraphics()
    {
        return selectedGraphics;
    }
    
    public Matrix getLastDeltaMatrix()
    {
        return lastDeltaMatrix;
    }
    
    /**
     * Returns the live field, so changes the caller makes to it also change later unDo, reDo and
     * invalidate calls.
     */
    public Matrix getTotalMatrix()
    {
        return matrix;
    }

    /**
     * Copies the given values into the total matrix. It does not transform any graphic; it only
     * requests a redraw of layer 1.
     */
    public void setTotalMatrix(Matrix matrix)
    {
        MatrixUtil.getReverseMatrix(this.matrix);
        this.matrix.set(matrix);
        
        FDrawRequestUpdateData requestDrawData = FDrawRequestUpdateData.constructDrawRequestDrawData(FDrawRequestData.DRAWLAYER1, FDrawRequestData.DRAWLAYER1);

        page.requestDraw(requestDrawData);
    }
}
