package com.landator.orderum.data.models;

/**
 * Класс, содержащий константы для состояний документов.
 */

public final class DocumentState {

    // Важно: private конструктор, чтобы ЗАПРЕТИТЬ создавать объекты
    private DocumentState() {}

    /**
     * Документ находится в состоянии редактирования.
     */
    public static final int EDITING = 0;

    /**
     * Документ синхронизирован.
     */
    public static final int SYNCED = 1;

    /**
     * Документ готов к синхронизации.
     */
    public static final int READY_TO_SYNC = 2;

    /**
     * Ошибка при синхронизации документа.
     */
    public static final int SYNC_ERROR = 3;

    /**
     * Документ просрочен.
     */
    public static final int EXPIRED = 4;
}
