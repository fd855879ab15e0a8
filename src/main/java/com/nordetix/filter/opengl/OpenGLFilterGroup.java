/*
 * Base for filters made of several children, all with index -1 and no options; progress is set and
 * read per child position rather than for the group as a whole.
 */
package com.nordetix.filter.opengl;

public abstract class OpenGLFilterGroup extends OpenGLFilter
{

    private static final long serialVersionUID = 1L;

    public OpenGLFilterGroup()
    {
        super(-1, false, null);
    }

    @Override
    public boolean isFilterProgressAble()
    {
        return false;
    }
    
    public abstract void setFilterProgress(int localFilterIndex, int progress);
    
    //此group中可能会有只含强度的滤镜，因此，也需要进行实际的强度值的取值
    public abstract float getRealProgress(int loclFilterIndex);

	@Override
	public boolean isLomoEnable()
	{
		return false;
	}

	@Override
	public void setLomo(boolean enable)
	{
	}
    
}
