package com.example.dalnetec.ui.survey
