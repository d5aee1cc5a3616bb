package com.ixvedor.loading;

/**
 * Has an empty main method, so running this class does nothing.
 */
public class Main 
{
	public static void main(String[] args) 
	{
		
	}
}
