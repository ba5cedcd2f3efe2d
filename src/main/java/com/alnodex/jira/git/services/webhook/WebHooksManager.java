package com.alnodex.jira.git.services.webhook;

import com.alnodex.jira.git.ao.model.WebHookEntry;

/**
 * Управляет веб-хуками.
 */
public interface WebHooksManager {

    /**
     * Returns null when no entry is stored for the type.
     */
    WebHook getWebHook(WebHookEntry.Type type);

    /**
     * Активация веб-хука. Сохранение секрета.
     */
    WebHook enableWebHook(WebHookEntry.Type type, String secretKey, boolean ignoreUnmatchingWebhooks, int iSleepingTime);

    /**
     * Деактивация веб-хука.
     */
    void disableWebHook(WebHookEntry.Type type);

    /**
     * Установка и активация веб-хуков, которые еще не установлены.
     */
    void installWebHooksIfNeed();

}
