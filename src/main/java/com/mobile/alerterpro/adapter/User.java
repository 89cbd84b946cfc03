/*
 * Holds one contact as shown by ListItemAdapter: a selection flag, first and last name, number,
 * two code strings and an optional photo. The constructor sets the strings to empty and the photo
 * to null, so the getters return empty strings until something is set. The setters store values as
 * given, including null.
 */
package com.mobile.alerterpro.adapter;

import android.graphics.Bitmap;

public class User
{
	private boolean flagSelected;
	private String firstName;	
	private String lastName;
	private String number;
	private String eCode;
	private String mCode;
	private Bitmap photo;	
	
	public User()
	{
		flagSelected = false;
		
		firstName = "";		
		lastName = "";
		number = "";
		eCode = "";
		mCode = "";
		photo = null;
	}
	
	// set/get selected
	public void setSelected(boolean flag)
	{
		flagSelected = flag;
	}
	public boolean isSelected()
	{
		return flagSelected;
	}
	
	// set/get the first name
	public void setFirstName(String strName)
	{
		firstName = strName;
	}
	public String getFirstName()
	{
		return firstName;
	}
	
	// set/get the last name
	public void setLastName(String strName)
	{
		lastName = strName;
	}
	public String getLastName()
	{
		return lastName;
	}
	
	// set/get the number
	public void setNumber(String strNum)
	{
		number = strNum;
	}
	public String getNumber()
	{
		return number;
	}
	
	// set/get the e-code
	public void setECode(String code)
	{
		eCode = code;
	}
	public String getECode()
	{
		return eCode;
	}
	
	// set/get the m-code
	public void setMCode(String code)
	{
		mCode = code;
	}
	public String getMCode()
	{
		return mCode;
	}
	
	// set/get photo
	public void setPhoto(Bitmap bitmapPhoto)
	{
		photo = bitmapPhoto;
	}
	public Bitmap getPhoto()
	{
		return photo;
	}
}
