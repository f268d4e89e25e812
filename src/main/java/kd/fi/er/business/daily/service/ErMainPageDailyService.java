package kd.fi.er.business.daily.service;

/**
 * What the expense home page knows of the person working on it, for the pages it opens.
 */
public interface ErMainPageDailyService {

    /** The cost company the person's new bills go to; null when the page has none. */
    Long getCostCompanyId();
}
