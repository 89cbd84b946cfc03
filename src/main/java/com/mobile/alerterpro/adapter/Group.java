package com.mobile.alerterpro.adapter;

/**
 * Plain holder for a group's active flag, name, code and password; setters store values as given,
 * unchecked, and fields start as 0 and null.
 */
public class Group
{
	private int isActive;
	private String name;
	private String code;
	private String password;
		
	public Group()
	{
		
	}
	
	// set active flag
	public void setActive(int flag)
	{
		isActive = flag;
	}
	
	// get active flag
	public int getActive()
	{
		return isActive;
	}
		
	// set name
	public void setName(String strName)
	{
		name = strName;
	} 
		
	// get name
	public String getName()
	{
		return name;
	}
	
	// set code
	public void setCode(String strCode)
	{
		code = strCode;
	}
	
	// get code
	public String getCode()
	{
		return code;
	}
	
	// set password
	public void setPassword(String strPassword)
	{
		password = strPassword;
	}
	
	// get password
	public String getPassword()
	{
		return password;
	}
}
