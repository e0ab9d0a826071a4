/*
 * Two file kinds with integer codes: Image is 0 and File is 1. valueOf returns Image for any code
 * other than 0 or 1.
 */
package mimeno.wishingwell.entity;

public enum FileEntityType
{
	//图片
	Image,
	//文件
	File;
	
	public int value()
	{
		int v= 0;
		switch (this)
		{
			case Image:
				v = 0; 
				break;
			case File:
				v = 1;
				break;
			default:
				break;
		}
		return v;
	}
	
	public FileEntityType valueOf(int value)
	{
		FileEntityType type = Image;
		switch (value)
		{
			case 0:
				type = Image;
				break;
			case 1:
				type = File;
				break;
			default:
				break;
		}
		return type;
	}
}
