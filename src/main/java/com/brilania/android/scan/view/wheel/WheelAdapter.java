package com.brilania.android.scan.view.wheel;

/**
 * 滚轮数据适配器
 */
public interface WheelAdapter {
    /**
     *  获取条目数量
     */
    int getItemsCount();
    
    /**
     * Get a Item  
     * @param index the item index
     * @return the item or null
     */
    String getItem(int index);
    
    /**
     *  获取最大的Item长度
     *  @return the maximum length of item
     */
    int getMaximumLength();
}
