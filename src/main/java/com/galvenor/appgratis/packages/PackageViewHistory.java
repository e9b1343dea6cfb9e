/*
 * A package history entry of type VIEW that also carries a campaign, an active flag and a day. Two
 * entries are equal only when the base fields match as well as these three.
 */
package com.galvenor.appgratis.packages;

public class PackageViewHistory extends PackageHistory
{
    private static final long serialVersionUID = 1L;
    
    public String campaignID;
    public boolean active = false;
    public String day;
    
    public PackageViewHistory(String bundle, String campaignID, boolean active, String day)
    {
        super(PackageHistoryType.VIEW, bundle);
        this.campaignID = campaignID;
        this.active = active;
        this.day = day;
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean ret = false;
        
        if (o != null && o instanceof PackageViewHistory)
        {
            PackageViewHistory other = (PackageViewHistory)o;
            
            ret = super.equals(other);
            // Each nullable string matches only when both are null or both are equal; for example
            // day "a" against null fails the null pairing before equals is ever called.
            ret = ret && (this.active == other.active) &&
                   ((this.campaignID == null) == (other.campaignID == null)) &&
                   ((this.campaignID == null) || (this.campaignID.equals(other.campaignID))) &&
                   ((this.day == null) == (other.day == null)) &&
                   ((this.day == null) || (this.day.equals(other.day)));
        }
        
        return ret;
    }
}
