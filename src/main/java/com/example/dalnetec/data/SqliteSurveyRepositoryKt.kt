/*
 * Names this file's JVM class and holds the survey repository's log tag.
 */
@file:JvmName("SqliteSurveyRepositoryKt")

package com.example.dalnetec.data

private const val SURVEY_REPO_LOG = "SqliteSurveyRepository"
