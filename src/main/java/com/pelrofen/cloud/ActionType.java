/*
 * Maps the action words "Add", "Remove", "Modify" and "Null" to the codes 1 to 4, and maps codes
 * back to words.
 */
package com.pelrofen.cloud;

public abstract class ActionType
{
	public static int parseAction(String action)
	{
		int result;
		if ("Add".equals(action))
		{
			result = 1;
		}
		else if ("Remove".equals(action))
		{
			result = 2;
		}
		else if ("Modify".equals(action))
		{
			result = 3;
		}
        else if ("Null".equals(action))
        {
            result = 4;
        }
		else
		{
			// Any other string gives -1. This includes null, because each comparison calls equals
			// on the literal.
			result = -1;
		}
		
		return result;
	}

	public static String formatAction(int act)
	{
		String action;
		
		switch (act)
		{
			case 1:
				action = "Add";
				break;
			case 2:
				action = "Remove";
				break;
			case 3:
				action = "Modify";
				break;
			// Code 4 and every unknown code, -1 included, format as "Add", so parsing "Null" and
			// formatting the result does not give "Null" back.
			default:
				action = "Add";
				break;
		}
		return action;
	}
}
