/*
 * Room database base type that supplies the viewed submission DAO.
 */
package quavinor.phoenix.home

import androidx.room.RoomDatabase

abstract class ViewedSubmissionDatabase : RoomDatabase() {

    abstract fun getViewedSubmissionDao(): ViewedSubmissionDao
}
