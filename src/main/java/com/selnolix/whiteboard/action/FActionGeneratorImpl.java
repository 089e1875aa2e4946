/*
 * Builds an action object for a numeric type code. Each built id joins the caller's id, a
 * per-instance counter and three random capital letters. generateActionId uses the same counter
 * without letters, so numbers do not repeat between the two methods in one instance.
 */
package com.selnolix.whiteboard.action;

import com.selnolix.whiteboard.page.FPage;

import java.util.Random;

public class FActionGeneratorImpl implements IFActionGenerator{

    /**
     * Shared by both methods; it advances only for known types and on each generateActionId call.
     */
    private long generatedActionCount = 0;
	private Random random = new Random();
    
    @Override
    public FAction generateAction(String id,int type, FPage page) {
    	FAction action;

    	// 三个随机大写字母作为 id 后缀
    	int code = random.nextInt(26) + 65;
    	char first = (char)code;
		char second = (char) (random.nextInt(26) + 65);
		char third = (char) (random.nextInt(26) + 65);
		String suffix = first + "";
		suffix += second;
		suffix += third;
        // For example, id "p1", counter at 4 and letters Q, X, B give "p1_5_QXB". Letters are
        // drawn even for an unknown type, which returns null without advancing the counter.
        switch (type) {
		    case 2:
                generatedActionCount++;
		        action = new FActionDrawPath(id + "_" + generatedActionCount + "_" + suffix, page);
		        break;
		    case 3:
                generatedActionCount++;
		        action = new FActionRectErasure(id + "_" + generatedActionCount + "_" + suffix, page);
		        break;
		    case 5:
                generatedActionCount++;
		        action = new FActionLineErasure(id + "_" + generatedActionCount+ "_" + suffix, page);
		        break;
		    case 6:
                generatedActionCount++;
		        action = new FActionCleanAll(id + "_" + generatedActionCount+ "_" + suffix, page);
		        break;
		    case 7:
                generatedActionCount++;
		        action = new FActionTransform(id + "_" + generatedActionCount+ "_" + suffix, page);
		        break;
		    case 8:
                generatedActionCount++;
		        action = new FActionTransformAll(id + "_" + generatedActionCount+ "_" + suffix, page);
		        break;
            case 9:
                generatedActionCount++;
                action = new FActionSelect(id + "_" + generatedActionCount+ "_" + suffix, page);
                break;
            case 21:
                generatedActionCount++;
                action = new FActionDrawPic(id + "_" + generatedActionCount+ "_" + suffix, page);
                break;
            case 19:
                generatedActionCount++;
                action = new FActionDrawCircle(id + "_" + generatedActionCount+ "_" + suffix, page);
                break;
            case 16:
                generatedActionCount++;
                action = new FActionDelete(id + "_" + generatedActionCount+ "_" + suffix, page);
                break;
		    default:
		        return null;
		}
    	return action;
    }
  
	/**
	 * For example, request id "r" after five generated ids returns "r_6".
	 */
	@Override
    public String generateActionId(final String strRequestId) {
        generatedActionCount++;
        return  strRequestId + "_" + generatedActionCount;
    }
}
